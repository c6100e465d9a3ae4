/*
 * Declares an empty class with no fields or methods.
 */
package com.torvator.qchat.Service;

public class QNotificationService {
}
