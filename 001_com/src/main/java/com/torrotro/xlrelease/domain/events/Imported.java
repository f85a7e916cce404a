/*
 * A release creation source with no fields or constructor of its own.
 */
package com.torrotro.xlrelease.domain.events;

public class Imported extends ReleaseCreationSource {
}
