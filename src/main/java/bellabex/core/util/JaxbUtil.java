package bellabex.core.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes JAXB objects as XML, or as the text that a stylesheet makes of that XML.
 */
public class JaxbUtil {

    // A context is costly to make and safe to share, so each class's is made once.
    private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

    public static String object2Xml(Object obj) {
        return object2Xml(obj, "UTF-8");
    }

    /**
     * A class with @XmlType and no @XmlRootElement is written as an element named by its type
     * name, in its package's namespace.
     */
    public static String object2Xml(Object obj, String encoding) {
        Class<?> cl = obj.getClass();
        try {
            JAXBContext context = contexts.get(cl);
            if (context == null) {
                context = JAXBContext.newInstance(cl);
                contexts.put(cl, context);
            }
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
            if (!cl.isAnnotationPresent(XmlRootElement.class)) {
                XmlSchema schema = cl.getPackage().getAnnotation(XmlSchema.class);
                QName name = new QName(schema == null ? "" : schema.namespace(), cl.getAnnotation(XmlType.class).name());
                obj = new JAXBElement(name, cl, obj);
            }
            StringWriter writer = new StringWriter();
            marshaller.marshal(obj, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param xslPath the stylesheet's classpath resource, e.g. "resources/xml2vars.xsl"
     */
    public static String object2Html(Object obj, String xslPath, String encoding) {
        try {
            StreamSource xsl = new StreamSource(JaxbUtil.class.getClassLoader().getResource(xslPath).toString());
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer(xsl).transform(
                    new StreamSource(new StringReader(object2Xml(obj, encoding))), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
