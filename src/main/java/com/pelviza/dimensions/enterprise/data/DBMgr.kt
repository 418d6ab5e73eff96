package com.pelviza.dimensions.enterprise.data

/** Older names of [SessionDataManager] that the upload and secure header code still use. */
typealias DBMgr = SessionDataManager
typealias DatabaseManager = SessionDataManager
