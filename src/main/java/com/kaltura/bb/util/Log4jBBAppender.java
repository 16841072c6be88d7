/*
 * A log4j Appender that forwards each event's logger name and message to KLog.debug, so log4j
 * output lands in the Kaltura log. The filter chain, layout, error handler and name are stored and
 * returned for log4j, but doAppend reads none of them.
 */
package com.kaltura.bb.util;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jBBAppender implements Appender 
{



	private String name = null;

	private Layout layout = null;

	private Filter filterRoot = null;
	private ErrorHandler errorHandler = null;

	/**
	 * Add a filter to the end of the filter chain
	 */
	public void addFilter(final Filter filter) 
	{
		// Filters form a singly linked list through getNext and setNext. A new filter is attached
		// at the tail after walking the whole chain.
		if (filterRoot != null) 
		{
			Filter currentFilter = filterRoot;
			while (currentFilter.getNext() != null) {
				currentFilter = currentFilter.getNext();
			}
			currentFilter.setNext(filter);
		} else {
			filterRoot = filter;
		}
	}

	public Filter getFilter() {
		return filterRoot;
	}

	public void clearFilters() {
		filterRoot = null;
	}

	public void close() {
	}

	public void doAppend(final LoggingEvent le) 
	{
		// The message object is turned into text by string concatenation, so a null message
		// appears as "null".
		KLog.debug		(le.getLoggerName() + " - " + le.getMessage());
	}

	public String getName() {
		return name;
	}

	public void setErrorHandler(final ErrorHandler errorHandler) 
	{
		this.errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler() 
	{
		return errorHandler;
	}

	

	public void setLayout(final Layout layout) {
		this.layout = layout;
	}	

	public Layout getLayout() {
		return layout;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * False tells log4j this appender needs no layout to be configured.
	 */
	public boolean requiresLayout() {
		return false;
	}	
}
