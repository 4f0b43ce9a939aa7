/*
 * Empty type that declares no fields of its own.
 */
package com.briralix.chris.concordian.entities.response;

public class MultiReadRes {
}
