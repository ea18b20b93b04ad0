/*
 * Unchecked exception with no fields or message of its own.
 */
package com.solvarex.appygeek.appwidget;

public class NoSuchWidgetException extends RuntimeException
{
}
