/*
 * Stand-in for the application's annotation DomainType (published API marker): a plain declaration, no behaviour.
 */
package com.vector.annotations.publishedapi;

/** The domain an API is published to. */
public enum DomainType {
	/** The automation interface. */
	AUTOMATION_IF
}
