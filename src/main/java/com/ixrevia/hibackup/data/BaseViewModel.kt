/*
 * Common base that makes each subclass both a ViewModel and a LifecycleObserver.
 */
package com.ixrevia.hibackup.data

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel(), LifecycleObserver
