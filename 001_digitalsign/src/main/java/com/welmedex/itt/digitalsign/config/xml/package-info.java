/**
 * Marks the whole XML configuration package as deprecated through a package-level annotation.
 */
@Deprecated
package com.welmedex.itt.digitalsign.config.xml;
