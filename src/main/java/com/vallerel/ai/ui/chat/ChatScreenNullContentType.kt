package com.vallerel.ai.ui.chat

// Default content type selector for lazy items: no content type.
public object ChatScreenNullContentType : (Any) -> Nothing? {
 /**
  * Returns null for every item, so no item gets a content type.
  */
 public override fun invoke(it: Any): Nothing? {
  return null
 }
}
