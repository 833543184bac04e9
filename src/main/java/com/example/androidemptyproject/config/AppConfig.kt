/*
 * Collects app-wide constants: the package name, a contact address, a splash countdown length in
 * seconds and four web page URLs. As const vals, their values are inlined wherever they are used.
 */
package com.example.androidemptyproject.config

object AppConfig {
    const val PACKAGE_NAME: String = "com.example.plantdiary"
    const val CONTACT_EMAIL: String = "support@plantdiary.example"
    const val SPLASH_COUNTDOWN_SECONDS: Int = 3

    const val USER_AGREEMENT_URL: String = "https://api.plantdiary.example/agreement/APP_ID_PLACEHOLDER/user"
    const val PRIVACY_POLICY_URL: String = "https://api.plantdiary.example/agreement/APP_ID_PLACEHOLDER/privacy"
    const val ABOUT_US_URL: String = "https://app.plantdiary.example/about"
    const val BUSINESS_COOPERATION_URL: String = "https://app.plantdiary.example/business"
}
