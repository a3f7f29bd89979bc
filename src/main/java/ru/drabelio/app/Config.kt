package ru.drabelio.app

object Config {
    /** The host of the messenger page that MainActivity loads; links to other hosts open outside. */
    const val HOST = "messenger.example"
}
