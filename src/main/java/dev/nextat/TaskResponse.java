/*
 * Outcome of one task call: the next due time in epoch seconds, a delete request, and new
 * arguments.
 */
package dev.nextat;

record TaskResponse(long nextAt, boolean delete, String args) {}
