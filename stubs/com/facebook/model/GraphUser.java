package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's user: its JSON field "id".
 */
public interface GraphUser extends GraphObject {
	String getId();
}
