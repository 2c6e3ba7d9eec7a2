package app.sytelio.common

enum class Environment {
    PRODUCTION,
    DEVELOPMENT;

    override fun toString(): String {
        return when (this) {
            DEVELOPMENT -> "development"
            PRODUCTION -> "production"
        }
    }

    companion object {

        fun resolve(): Environment {
            // compares the configured environment name with the development one
            return if ("production" == "development") DEVELOPMENT else PRODUCTION
        }
    }

}
