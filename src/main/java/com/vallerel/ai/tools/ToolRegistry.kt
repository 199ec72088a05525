/*
 * Stages file operations as pending requests keyed by id and carries one out only when approve
 * gets that id, keeping every path inside a workspace folder under the app's files directory.
 * request and cancel only edit the in-memory map, while approve removes the request, checks its
 * paths and changes the file system.
 */
package com.vallerel.ai.tools

import android.content.Context
import java.io.File

class ToolRegistry(context: Context) {
    /**
     * Created at construction so the workspace exists before any approval runs.
     */
    private val workspace: File = File(context.filesDir, "vallerel-workspace").apply { mkdirs() }
    private val pending = mutableMapOf<String, ToolRequest>()

    /** مسیر Workspace */
    fun workspacePath(): String = workspace.absolutePath

    /** ثبت درخواست؛ فقط Pending می‌شود، بدون تغییر سیستم‌فایل */
    fun request(request: ToolRequest): String {
        // A repeated id replaces the earlier pending request.
        pending[request.id] = request
        return request.id
    }

    /** فهرست عملیات معلق */
    fun pendingRequests(): List<ToolRequest> = pending.values.toList()

    /** لغو درخواست */
    fun cancel(id: String) { pending.remove(id) }

    /** محصور در Workspace؛ هر مسیری خارج از Workspace ممنوع */
    private fun safe(path: String): File {
        // Canonical form resolves ".." and symlinks first, so "workspace/../x" fails the check
        // below.
        val f = File(path).canonicalFile
        // The trailing separator stops a sibling like "vallerel-workspace2" matching by prefix.
        val ok = f.path == workspace.canonicalPath || f.path.startsWith(workspace.canonicalPath + File.separator)
        require(ok) { "دسترسی خارج از Workspace مجاز نیست" }
        return f
    }

    /** تأیید و اجرای عملیات */
    fun approve(id: String): ToolResult {
        // Removed before running, so a failed request is not kept for retry; an unknown id gives a
        // failure result.
        val r = pending.remove(id) ?: return ToolResult(false, "درخواست ابزار پیدا نشد")
        return try {
            when (r) {
                is ToolRequest.CreateFolder -> {
                    // mkdirs returns false when the folder already exists, so that case reports
                    // failure.
                    val ok = safe(r.path).mkdirs(); require(ok) { "ساخت پوشه انجام نشد" }
                    ToolResult(true, "پوشه ساخته شد")
                }
                is ToolRequest.DeleteFile -> {
                    val ok = safe(r.path).delete(); require(ok) { "حذف فایل انجام نشد" }
                    ToolResult(true, "فایل حذف شد")
                }
                is ToolRequest.RenameFile -> {
                    val ok = safe(r.from).renameTo(safe(r.to)); require(ok) { "تغییر نام انجام نشد" }
                    ToolResult(true, "نام فایل تغییر کرد")
                }
                is ToolRequest.MoveFile -> {
                    val ok = safe(r.from).renameTo(safe(r.to)); require(ok) { "انتقال انجام نشد" }
                    ToolResult(true, "فایل منتقل شد")
                }
            }
        } catch (e: Throwable) {
            // Failed require checks from safe and from each branch end here, and their message
            // becomes the result.
            ToolResult(false, e.message ?: "خطای ابزار")
        }
    }
}
