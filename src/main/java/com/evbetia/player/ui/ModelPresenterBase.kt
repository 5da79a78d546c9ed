package com.evbetia.player.ui

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable

/** A presenter that reaches the app's services through [appContext]. */
open class ModelPresenterBase(val appContext: AppContext) : Loggable()
