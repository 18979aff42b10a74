package app.overlay

/** The API's base URL; the system property api.url can point it elsewhere. */
internal fun apiUrl(): String = System.getProperty("api.url", "https://api.example")
