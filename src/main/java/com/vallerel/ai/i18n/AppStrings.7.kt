package com.vallerel.ai.i18n

import com.vallerel.ai.settings.AppSettings

/**
 * Strings are looked up by the current language code and a string key across several tables.
 */
object AppStrings {

    /**
     * The !! makes an "en" entry in data a hard requirement: without it, the first access to
     * AppStrings throws during initialization.
     */
    private val fallback: Map<String, String> = data["en"]!!

    /**
     * This table has no "en", "fa" or "ar" entry, so for those languages these keys resolve
     * through the other tables or the English fallback.
     */
    private val commonLocalized: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "assistant" to "Tu asistente inteligente",
            "mic" to "Micrófono",
            "attach" to "Adjuntar",
            "lock_prompt_title" to "VALLEREL AI está bloqueado",
            "lock_prompt_subtitle" to "Verifica tu identidad para continuar"
        ),
        "fr" to mapOf(
            "assistant" to "Votre assistant intelligent",
            "mic" to "Microphone",
            "attach" to "Joindre",
            "lock_prompt_title" to "VALLEREL AI est verrouillé",
            "lock_prompt_subtitle" to "Vérifiez votre identité pour continuer"
        ),
        "de" to mapOf(
            "assistant" to "Ihr intelligenter Assistent",
            "mic" to "Mikrofon",
            "attach" to "Anhängen",
            "lock_prompt_title" to "VALLEREL AI ist gesperrt",
            "lock_prompt_subtitle" to "Bestätigen Sie Ihre Identität, um fortzufahren"
        ),
        "it" to mapOf(
            "assistant" to "Il tuo assistente intelligente",
            "mic" to "Microfono",
            "attach" to "Allega",
            "lock_prompt_title" to "VALLEREL AI è bloccato",
            "lock_prompt_subtitle" to "Verifica la tua identità per continuare"
        ),
        "pt" to mapOf(
            "assistant" to "Seu assistente inteligente",
            "mic" to "Microfone",
            "attach" to "Anexar",
            "lock_prompt_title" to "VALLEREL AI está bloqueado",
            "lock_prompt_subtitle" to "Verifique sua identidade para continuar"
        ),
        "ru" to mapOf(
            "assistant" to "Ваш умный помощник",
            "mic" to "Микрофон",
            "attach" to "Прикрепить",
            "lock_prompt_title" to "VALLEREL AI заблокирован",
            "lock_prompt_subtitle" to "Подтвердите личность, чтобы продолжить"
        ),
        "zh" to mapOf(
            "assistant" to "您的智能助手",
            "mic" to "麦克风",
            "attach" to "附件",
            "lock_prompt_title" to "VALLEREL AI 已锁定",
            "lock_prompt_subtitle" to "验证您的身份以继续"
        ),
        "ja" to mapOf(
            "assistant" to "あなたのスマートアシスタント",
            "mic" to "マイク",
            "attach" to "添付",
            "lock_prompt_title" to "VALLEREL AI はロックされています",
            "lock_prompt_subtitle" to "続行するには本人確認をしてください"
        ),
        "ko" to mapOf(
            "assistant" to "당신의 스마트 어시스턴트",
            "mic" to "마이크",
            "attach" to "첨부",
            "lock_prompt_title" to "VALLEREL AI가 잠겼습니다",
            "lock_prompt_subtitle" to "계속하려면 본인 인증을 하세요"
        ),
        "tr" to mapOf(
            "assistant" to "Akıllı asistanınız",
            "mic" to "Mikrofon",
            "attach" to "Ekle",
            "lock_prompt_title" to "VALLEREL AI kilitli",
            "lock_prompt_subtitle" to "Devam etmek için kimliğinizi doğrulayın"
        ),
        "hi" to mapOf(
            "assistant" to "आपका स्मार्ट सहायक",
            "mic" to "माइक्रोफ़ोन",
            "attach" to "अटैच",
            "lock_prompt_title" to "VALLEREL AI लॉक है",
            "lock_prompt_subtitle" to "जारी रखने के लिए अपनी पहचान सत्यापित करें"
        ),
        "id" to mapOf(
            "assistant" to "Asisten pintar Anda",
            "mic" to "Mikrofon",
            "attach" to "Lampir",
            "lock_prompt_title" to "VALLEREL AI terkunci",
            "lock_prompt_subtitle" to "Verifikasi identitas Anda untuk melanjutkan"
        )
    )

    /**
     * This table comes last among the per-language tables, so any earlier table with the same key
     * wins. Its "en" entries are reached only when the language is "en", because the English
     * fallbacks below it read designLocalized and data, not this map.
     */
    private val accountLocalized: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "account_label" to "User account",
            "current_plan" to "Current plan",
            "daily_usage" to "Daily usage",
            "account_info" to "Account information",
            "usage_quota" to "Usage & quota"
        ),
        "fa" to mapOf(
            "account_label" to "حساب کاربری",
            "current_plan" to "پلن فعلی",
            "daily_usage" to "مصرف روزانه",
            "account_info" to "اطلاعات حساب",
            "usage_quota" to "مصرف و سهمیه"
        ),
        "ar" to mapOf(
            "account_label" to "حساب المستخدم",
            "current_plan" to "الخطة الحالية",
            "daily_usage" to "الاستخدام اليومي",
            "account_info" to "معلومات الحساب",
            "usage_quota" to "الاستخدام والحصة"
        ),
        "es" to mapOf(
            "account_label" to "Cuenta de usuario",
            "current_plan" to "Plan actual",
            "daily_usage" to "Uso diario",
            "account_info" to "Información de la cuenta",
            "usage_quota" to "Uso y cuota"
        ),
        "fr" to mapOf(
            "account_label" to "Compte utilisateur",
            "current_plan" to "Forfait actuel",
            "daily_usage" to "Utilisation quotidienne",
            "account_info" to "Informations du compte",
            "usage_quota" to "Utilisation et quota"
        ),
        "de" to mapOf(
            "account_label" to "Benutzerkonto",
            "current_plan" to "Aktueller Tarif",
            "daily_usage" to "Tägliche Nutzung",
            "account_info" to "Kontoinformationen",
            "usage_quota" to "Nutzung & Kontingent"
        ),
        "it" to mapOf(
            "account_label" to "Account utente",
            "current_plan" to "Piano attuale",
            "daily_usage" to "Utilizzo giornaliero",
            "account_info" to "Informazioni account",
            "usage_quota" to "Utilizzo e quota"
        ),
        "pt" to mapOf(
            "account_label" to "Conta do usuário",
            "current_plan" to "Plano atual",
            "daily_usage" to "Uso diário",
            "account_info" to "Informações da conta",
            "usage_quota" to "Uso e cota"
        ),
        "ru" to mapOf(
            "account_label" to "Учетная запись пользователя",
            "current_plan" to "Текущий план",
            "daily_usage" to "Ежедневное использование",
            "account_info" to "Информация об аккаунте",
            "usage_quota" to "Использование и лимит"
        ),
        "zh" to mapOf(
            "account_label" to "用户账户",
            "current_plan" to "当前方案",
            "daily_usage" to "每日使用量",
            "account_info" to "账户信息",
            "usage_quota" to "使用量与配额"
        ),
        "ja" to mapOf(
            "account_label" to "ユーザーアカウント",
            "current_plan" to "現在のプラン",
            "daily_usage" to "1日の使用量",
            "account_info" to "アカウント情報",
            "usage_quota" to "使用量とクォータ"
        ),
        "ko" to mapOf(
            "account_label" to "사용자 계정",
            "current_plan" to "현재 요금제",
            "daily_usage" to "일일 사용량",
            "account_info" to "계정 정보",
            "usage_quota" to "사용량 및 할당량"
        ),
        "tr" to mapOf(
            "account_label" to "Kullanıcı hesabı",
            "current_plan" to "Mevcut plan",
            "daily_usage" to "Günlük kullanım",
            "account_info" to "Hesap bilgileri",
            "usage_quota" to "Kullanım ve kota"
        ),
        "hi" to mapOf(
            "account_label" to "उपयोगकर्ता खाता",
            "current_plan" to "वर्तमान प्लान",
            "daily_usage" to "दैनिक उपयोग",
            "account_info" to "खाता जानकारी",
            "usage_quota" to "उपयोग और कोटा"
        ),
        "id" to mapOf(
            "account_label" to "Akun pengguna",
            "current_plan" to "Paket saat ini",
            "daily_usage" to "Penggunaan harian",
            "account_info" to "Informasi akun",
            "usage_quota" to "Penggunaan & kuota"
        )
    )

    /**
     * Returns the localized string for key, or the key itself when no table has it. The order of
     * the chain is the priority: data overrides every other table for the same key.
     */
    fun text(key: String, vararg args: Any?): String {
        // A null language is treated as "en". An unknown code matches no per-language table, so
        // lookup drops straight to the English design strings, then the English fallback, then the
        // key.
        val lang = AppSettings.language.value ?: "en"
        // Each table is searched for the key in turn; the first table that has it wins.
        val raw = data[lang]?.get(key) ?: languageOverrides[lang]?.get(key)
            ?: featureLocalized[lang]?.get(key) ?: commonLocalized[lang]?.get(key)
            ?: designLocalized[lang]?.get(key)
            ?: designExtraLocalized[lang]?.get(key) ?: universalLocalized[lang]?.get(key)
            ?: accountLocalized[lang]?.get(key)
            ?: designLocalized["en"]?.get(key)
            ?: fallback[key]
            ?: key
        // Formatting runs only when args are given, so a string with a literal '%' is returned
        // untouched when called with no args. With args, the string goes through String.format
        // using the JVM default locale, not the app language. For example, "%d items" with 3 gives
        // "3 items". Fewer args than specifiers throw, and extra args are ignored.
        return if (args.isEmpty()) raw else String.format(raw, *args)
    }
}
