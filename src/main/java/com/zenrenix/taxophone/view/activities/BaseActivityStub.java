/*
 * Declares an empty abstract type with no members or behavior.
 */
package com.zenrenix.taxophone.view.activities;

public abstract class BaseActivityStub {
}
