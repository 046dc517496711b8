// Stands for the BuildConfig class that a Gradle build generates; it matches AndroidManifest.xml.
package com.caltevan.dompettogel

object BuildConfig {
    const val APPLICATION_ID = "com.caltevan.dompettogel"
    const val VERSION_CODE = 1
    const val VERSION_NAME = "1.0"
}
