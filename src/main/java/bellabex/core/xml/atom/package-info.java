/**
 * Sets the Atom namespace as the default XML namespace for this package's JAXB mappings.
 */
@XmlSchema(namespace = "http://www.w3.org/2005/Atom")
package bellabex.core.xml.atom;

import javax.xml.bind.annotation.XmlSchema;
