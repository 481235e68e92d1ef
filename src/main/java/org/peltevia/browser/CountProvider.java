/*
 * Declares one method, getCount, for anything that reports a count.
 */
package org.peltevia.browser;

/**
 * 计数的接口
 */
public interface CountProvider {
	int getCount();
}
