/*
 * Builds the app when Android creates the activity and takes it down when the activity is
 * destroyed. onCreate sets the shared platform objects first, then the screen, then the two report
 * workers, then the serial listener; onDestroy stops the workers, closes the popup and the serial
 * connections, and stops Koin last.
 */
package com.evbetia.player.ui

import android.app.Activity
import android.os.Bundle
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.report.AppReports
import com.evbetia.player.app.report.file.ReportSaveWorker
import com.evbetia.player.app.report.queue.ReportQueue
import com.evbetia.player.app.report.upload.ReportUploadWorker
import com.evbetia.player.app.serialevents.SerialEventsManager
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.android.AndroidPlatformUI
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The launcher activity: makes the app context and the screen, and starts the report workers and
 * the serial events listener.
 */
class MainActivity : Activity() {
    lateinit var appContext: AndroidAppContext
    lateinit var screenPresenter: ScreenPresenter
    lateinit var reportSaveWorker: ReportSaveWorker<String, ReportQueue<String>>
    lateinit var reportUploadWorker: ReportUploadWorker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = AndroidAppContext(this)
        // Set before ScreenPresenter is made, because its showNotification reads Platform.UI, a
        // lateinit that throws when read unset.
        Platform.UI = AndroidPlatformUI(this)
        // Koin allows only one started global context at a time, so the stopKoin in onDestroy is
        // what lets a recreated activity start it again.
        startKoin { modules(module { single { EventsHandler(appContext) } }) }

        screenPresenter = ScreenPresenter(appContext, this)
        setContentView(screenPresenter.rootView)

        reportSaveWorker = AppReports.createSaveWorker(appContext)
        reportSaveWorker.start()
        // The upload worker is given the save worker, so it has to be created after that worker.
        reportUploadWorker = AppReports.createUploadWorker(appContext, reportSaveWorker)
        reportUploadWorker.start()

        SerialEventsManager.getInstance(this).tryToListenDevice()
    }

    override fun onDestroy() {
        reportSaveWorker.stop()
        reportUploadWorker.stop()
        screenPresenter.popup.close()
        SerialEventsManager.getInstance(this).closeConnections()
        stopKoin()
        super.onDestroy()
    }
}
