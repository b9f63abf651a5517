/*
 * Shared clock giving the device's current time in milliseconds.
 */
package app.time

import app.util.Clock

object TimeProvider : Clock()
