// Stand-in for xUtils 2's RequestParams: the headers, query and body (form or multipart with files) of a request.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public class RequestParams {
	/**
	 * Public lists in this stub; xUtils' own RequestParams keeps its parameters private behind
	 * methods.
	 */
	public final List<Entry<String, String>> headers = new ArrayList<Entry<String, String>>();
	public final List<Entry<String, String>> query = new ArrayList<Entry<String, String>>();
	public final List<Entry<String, String>> body = new ArrayList<Entry<String, String>>();
	public final List<Entry<String, File>> files = new ArrayList<Entry<String, File>>();

	public void addHeader(String name, String value) {
		headers.add(new SimpleEntry<String, String>(name, value));
	}

	public void addQueryStringParameter(String name, String value) {
		query.add(new SimpleEntry<String, String>(name, value));
	}

	public void addBodyParameter(String name, String value) {
		body.add(new SimpleEntry<String, String>(name, value));
	}

	public void addBodyParameter(String name, File file) {
		files.add(new SimpleEntry<String, File>(name, file));
	}
}
