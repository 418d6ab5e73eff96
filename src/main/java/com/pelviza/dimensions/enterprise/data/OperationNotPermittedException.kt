/*
 * Defines the checked exception that the read-only TokenProvider throws from insert, update and
 * delete. Each throw carries one of the fixed messages below.
 */
package com.pelviza.dimensions.enterprise.data

/**
 * Exception type thrown when a CRUD operation is not permitted.
 *
 * This class does not add any new behaviour to Exception. It provides a way to
 * distinguish the not supported operations from other exceptions.
 */
class OperationNotPermittedException : Exception {

    constructor(message: String) : super(message)

    /**
     * Keeps the underlying cause attached to the exception.
     */
    constructor(message: String, cause: Throwable) : super(message, cause)

    /**
     * Messages used by TokenProvider, one for each refused write operation.
     */
    companion object {
        const val INSERT_NOT_PERMITTED_MESSAGE = "Insert operation not permitted for the headless authentication."
        const val UPDATE_NOT_PERMITTED_MESSAGE = "Update operation not permitted for the headless authentication."
        const val DELETE_NOT_PERMITTED_MESSAGE = "Delete operation not permitted for the headless authentication."
    }
}
