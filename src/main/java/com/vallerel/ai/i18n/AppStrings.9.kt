package com.vallerel.ai.i18n

import com.vallerel.ai.settings.AppSettings

// Lookups that turn a status code and a failure reason into a label in the user's language,
// falling back to English.
object AppStrings {
    /**
     * Matching ignores case, and several synonyms share one label. Only "fa" and "ar" have
     * translations here; every other language gets English. Unknown reasons are shown with
     * underscores as spaces, so "model_not_found" becomes "model not found".
     */
    fun reasonLabel(reason: String): String = when (reason.lowercase()) {
        "unauthorized", "forbidden", "security_denied" -> when (AppSettings.language.value) {
            "fa" -> "دسترسی مجاز نیست"
            "ar" -> "الوصول غير مسموح"
            else -> "Access denied"
        }
        "rate_limit", "timeout", "temporary_limit" -> when (AppSettings.language.value) {
            "fa" -> "محدودیت موقت"
            "ar" -> "حد مؤقت"
            else -> "Temporary limit"
        }
        "insufficient_balance", "insufficient_credits", "credit_issue" -> when (AppSettings.language.value) {
            "fa" -> "اعتبار کافی نیست"
            "ar" -> "الرصيد غير كافٍ"
            else -> "Insufficient credits"
        }
        "empty_model_response" -> when (AppSettings.language.value) {
            "fa" -> "پاسخ خالی مدل"
            "ar" -> "استجابة فارغة"
            else -> "Empty model response"
        }
        else -> reason.replace('_', ' ').ifBlank { "" }
    }

    fun statusLabel(status: String): String {
        // An unset language is treated as English.
        val lang = AppSettings.language.value ?: "en"
        // Matching ignores case, so "Available" and "AVAILABLE" both give index 0.
        val key = when (status.lowercase()) {
            "available" -> 0
            "credit_issue" -> 1
            "security_denied" -> 2
            "temporary_limit" -> 3
            "not_configured" -> 4
            "unavailable" -> 5
            else -> -1
        }
        // Unknown statuses are returned as given, keeping their original case.
        if (key < 0) return status
        // Every row must list six labels in the same order as the indices above; a shorter row
        // would throw on lookup.
        val table = mapOf(
            "en" to listOf("Available", "Credit issue", "Access denied", "Temporary limit", "Not configured", "Unavailable"),
            "fa" to listOf("در دسترس", "مشکل اعتبار", "دسترسی رد شد", "محدودیت موقت", "پیکربندی نشده", "در دسترس نیست"),
            "ar" to listOf("متاح", "مشكلة رصيد", "تم رفض الوصول", "حد مؤقت", "غير مُهيأ", "غير متاح"),
            "es" to listOf("Disponible", "Problema de crédito", "Acceso denegado", "Límite temporal", "No configurado", "No disponible"),
            "fr" to listOf("Disponible", "Problème de crédit", "Accès refusé", "Limite temporaire", "Non configuré", "Indisponible"),
            "de" to listOf("Verfügbar", "Kreditproblem", "Zugriff verweigert", "Temporäres Limit", "Nicht konfiguriert", "Nicht verfügbar"),
            "it" to listOf("Disponibile", "Problema di credito", "Accesso negato", "Limite temporaneo", "Non configurato", "Non disponibile"),
            "pt" to listOf("Disponível", "Problema de crédito", "Acesso negado", "Limite temporário", "Não configurado", "Indisponível"),
            "ru" to listOf("Доступен", "Проблема с кредитом", "Доступ запрещён", "Временный лимит", "Не настроен", "Недоступен"),
            "zh" to listOf("可用", "余额问题", "访问被拒绝", "临时限制", "未配置", "不可用"),
            "ja" to listOf("利用可能", "クレジットの問題", "アクセス拒否", "一時的な制限", "未設定", "利用不可"),
            "ko" to listOf("사용 가능", "크레딧 문제", "접근 거부", "일시적 제한", "구성되지 않음", "사용 불가"),
            "tr" to listOf("Kullanılabilir", "Kredi sorunu", "Erişim reddedildi", "Geçici sınır", "Yapılandırılmadı", "Kullanılamıyor"),
            "hi" to listOf("उपलब्ध", "क्रेडिट समस्या", "पहुँच अस्वीकृत", "अस्थायी सीमा", "कॉन्फ़िगर नहीं", "उपलब्ध नहीं"),
            "id" to listOf("Tersedia", "Masalah kredit", "Akses ditolak", "Batas sementara", "Belum dikonfigurasi", "Tidak tersedia"),
        )
        // A language code missing from the table falls back to the English row. That row is always
        // present, so the assertion cannot fail.
        return (table[lang] ?: table["en"])!![key]
    }
}
