package com.vallerel.ai.i18n

import com.vallerel.ai.settings.AppSettings

object AppStrings {

    /**
     * Keys are all lowercase because lookups lowercase the requested key first, so a key
     * containing capitals here could never be found. Only "en", "fa" and "ar" carry the full key
     * set. The other languages define only the four plan names, so any other key in those
     * languages resolves to the English text. "splash_tagline" is the same in every language that
     * has it.
     */
    private val labels: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "free" to "Free", "basic" to "Basic", "pro" to "Pro", "premium" to "Premium",
            "edit_profile" to "Edit profile", "manage_plan" to "Manage / Change plan",
            "current_plan" to "Current plan", "email" to "Email", "account_created" to "Account created",
            "expiration_date" to "Expiration date", "days_remaining" to "Days remaining",
            "remaining_tokens" to "Remaining tokens", "balance" to "Balance",
            "remaining_duration" to "Remaining duration", "profile_photo" to "Profile photo",
            "choose_new_photo" to "Choose new photo", "delete_photo" to "Delete photo",
            "destination_path" to "Destination path", "rename_file" to "Rename file",
            "move_file" to "Move file", "active" to "Active", "inactive" to "Inactive",
            "all" to "All", "splash_tagline" to "Answer ME :)",
            "research_agent" to "Research Agent",
            "coding_agent" to "Coding Agent",
            "writing_agent" to "Writing Agent",
            "data_agent" to "Data Agent",
            "task_agent" to "Task Agent",
            "checking_connection" to "Checking connection...",
            "connected_ready" to "Connected and ready to use",
            "server_connected_inactive" to "Server connected, but service is inactive",
            "connection_unavailable" to "Connection unavailable",
            "service_active" to "Service active",
            "service_inactive" to "Service inactive",
            "service_unknown" to "Service status unknown"
        ),
        "fa" to mapOf(
            "free" to "رایگان", "basic" to "پایه", "pro" to "حرفه‌ای", "premium" to "پریمیوم",
            "edit_profile" to "ویرایش پروفایل", "manage_plan" to "مدیریت / تغییر پلن",
            "current_plan" to "پلن فعلی", "email" to "ایمیل",
            "account_created" to "تاریخ ساخت اکانت", "expiration_date" to "تاریخ انقضا",
            "days_remaining" to "روزهای باقی‌مانده", "remaining_tokens" to "توکن باقیمانده",
            "balance" to "موجودی", "remaining_duration" to "مدت باقی‌مانده",
            "profile_photo" to "عکس پروفایل", "choose_new_photo" to "انتخاب عکس جدید",
            "delete_photo" to "حذف عکس", "destination_path" to "مسیر مقصد",
            "rename_file" to "تغییر نام فایل", "move_file" to "انتقال فایل",
            "active" to "فعال", "inactive" to "غیرفعال", "all" to "همه",
            "splash_tagline" to "Answer ME :)",
            "research_agent" to "ایجنت تحقیق",
            "coding_agent" to "ایجنت کدنویسی",
            "writing_agent" to "ایجنت نویسندگی",
            "data_agent" to "ایجنت داده",
            "task_agent" to "ایجنت وظیفه",
            "checking_connection" to "در حال بررسی اتصال...",
            "connected_ready" to "متصل و آماده استفاده",
            "server_connected_inactive" to "سرور متصل است، اما سرویس فعال نیست",
            "connection_unavailable" to "اتصال برقرار نیست",
            "service_active" to "سرویس فعال",
            "service_inactive" to "سرویس غیرفعال",
            "service_unknown" to "وضعیت سرویس نامشخص"
        ),
        "ar" to mapOf(
            "free" to "مجاني", "basic" to "أساسي", "pro" to "احترافي", "premium" to "بريميوم",
            "edit_profile" to "تعديل الملف الشخصي", "manage_plan" to "إدارة / تغيير الخطة",
            "current_plan" to "الخطة الحالية", "email" to "البريد الإلكتروني",
            "account_created" to "تاريخ إنشاء الحساب", "expiration_date" to "تاريخ الانتهاء",
            "days_remaining" to "الأيام المتبقية", "remaining_tokens" to "الرموز المتبقية",
            "balance" to "الرصيد", "remaining_duration" to "المدة المتبقية",
            "profile_photo" to "صورة الملف الشخصي", "choose_new_photo" to "اختيار صورة جديدة",
            "delete_photo" to "حذف الصورة", "destination_path" to "مسار الوجهة",
            "rename_file" to "إعادة تسمية الملف", "move_file" to "نقل الملف",
            "active" to "نشط", "inactive" to "غير نشط", "all" to "الكل",
            "splash_tagline" to "Answer ME :)",
            "research_agent" to "وكيل البحث",
            "coding_agent" to "وكيل البرمجة",
            "writing_agent" to "وكيل الكتابة",
            "data_agent" to "وكيل البيانات",
            "task_agent" to "وكيل المهام",
            "checking_connection" to "جارٍ فحص الاتصال...",
            "connected_ready" to "متصل وجاهز للاستخدام",
            "server_connected_inactive" to "الخادم متصل، لكن الخدمة غير نشطة",
            "connection_unavailable" to "الاتصال غير متاح",
            "service_active" to "الخدمة نشطة",
            "service_inactive" to "الخدمة غير نشطة",
            "service_unknown" to "حالة الخدمة غير معروفة"
        ),
        "es" to mapOf("free" to "Gratis", "basic" to "Básico", "pro" to "Pro", "premium" to "Premium"),
        "fr" to mapOf("free" to "Gratuit", "basic" to "Basique", "pro" to "Pro", "premium" to "Premium"),
        "de" to mapOf("free" to "Kostenlos", "basic" to "Basis", "pro" to "Pro", "premium" to "Premium"),
        "it" to mapOf("free" to "Gratuito", "basic" to "Base", "pro" to "Pro", "premium" to "Premium"),
        "pt" to mapOf("free" to "Grátis", "basic" to "Básico", "pro" to "Pro", "premium" to "Premium"),
        "ru" to mapOf("free" to "Бесплатный", "basic" to "Базовый", "pro" to "Pro", "premium" to "Премиум"),
        "zh" to mapOf("free" to "免费", "basic" to "基础版", "pro" to "专业版", "premium" to "高级版"),
        "ja" to mapOf("free" to "無料", "basic" to "ベーシック", "pro" to "プロ", "premium" to "プレミアム"),
        "ko" to mapOf("free" to "무료", "basic" to "베이직", "pro" to "프로", "premium" to "프리미엄"),
        "tr" to mapOf("free" to "Ücretsiz", "basic" to "Temel", "pro" to "Pro", "premium" to "Premium"),
        "hi" to mapOf("free" to "मुफ़्त", "basic" to "बेसिक", "pro" to "प्रो", "premium" to "प्रीमियम"),
        "id" to mapOf("free" to "Gratis", "basic" to "Dasar", "pro" to "Pro", "premium" to "Premium")
    )

    // Translated label for the current language; falls back to English, then to the plan text itself.
    fun planLabel(plan: String): String {
        // A null language setting is treated as English. The value must match a table key exactly:
        // a code such as "fa-IR" finds no table and falls through to English.
        val lang = AppSettings.language.value ?: "en"
        // This is null for any language without a table, which is handled by the fallback on the
        // next line.
        val map = labels[lang]
        // The key is lowercased before both lookups, but the final fallback returns the argument
        // with its original casing. For example, with language "es": "Basic" gives "Básico",
        // "email" gives "Email" from the English table, and "Enterprise" gives "Enterprise"
        // unchanged. The function never returns null or throws for an unknown key.
        return map?.get(plan.lowercase()) ?: labels["en"]?.get(plan.lowercase()) ?: plan
    }
}
