package com.melvovan.client.update;

import java.io.InputStream;

/**
 * Reads the version description the update check returns.
 */
public interface IVersionParser {
	VersionModel parse(InputStream inStream) throws Exception;

	String serialize(VersionModel model) throws Exception;
}
