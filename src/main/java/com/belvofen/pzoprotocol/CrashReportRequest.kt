/*
 * Gives read-only access to the text of a crash report.
 */
package com.belvofen.pzoprotocol

interface CrashReportRequest {
  val report: String
}
