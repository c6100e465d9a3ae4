/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.torvator.qchat;

public class Config {

}
