package com.belvofen.jobs

import org.junit.Test

class StartJobsTest {
    @Test
    fun registrationLogsInAndEntersTheGame() {
        Client.freshHero("reg")
    }
}
