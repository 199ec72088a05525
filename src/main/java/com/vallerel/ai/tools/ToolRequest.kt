package com.vallerel.ai.tools

/** درخواست‌های قابل ثبت؛ اجرای خودکار وجود ندارد (PENDING تا تأیید کاربر) */
sealed class ToolRequest(val id: String, val description: String) {
    /**
     * id keys the registry's pending map; description embeds the raw paths, before any workspace
     * check.
     */
    class CreateFolder(id: String, val path: String) : ToolRequest(id, "ساخت پوشه $path")
    class DeleteFile(id: String, val path: String) : ToolRequest(id, "حذف فایل $path")
    class RenameFile(id: String, val from: String, val to: String) : ToolRequest(id, "تغییر نام فایل $from به $to")
    class MoveFile(id: String, val from: String, val to: String) : ToolRequest(id, "انتقال فایل $from به $to")
}
