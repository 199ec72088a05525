/*
 * Looks up a lazy-list key by index through the per-item selector.
 */
package com.vallerel.ai.ui.chat

public class ChatScreenKeyAt(private val `key`: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
 public override fun invoke(index: Int): Any {
  return key(items[index])
 }
}
