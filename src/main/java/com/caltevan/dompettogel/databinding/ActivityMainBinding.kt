// Stands for the view binding class that a Gradle build generates from res/layout/activity_main.xml.
package com.caltevan.dompettogel.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.caltevan.dompettogel.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The constructor is private, so instances come only from inflate; both views are looked up once,
 * at construction.
 */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * This lookup and the next one throw at construction if the layout lacks either id.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val bottomNavigationView: BottomNavigationView = root.findViewById(R.id.bottomNavigationView)!!

    companion object {
        /**
         * Inflates with a null parent, so the root is not attached; the caller must add it to a
         * window.
         */
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
