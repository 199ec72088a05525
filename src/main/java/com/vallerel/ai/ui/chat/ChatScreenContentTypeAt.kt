/*
 * Looks up a content type by list index through the per-item selector.
 */
package com.vallerel.ai.ui.chat

public class ChatScreenContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
 public override fun invoke(index: Int): Any {
  return contentType(items[index])
 }
}
