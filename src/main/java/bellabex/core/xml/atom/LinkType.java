package bellabex.core.xml.atom;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * <p>linkType complex type에 대한 Java 클래스입니다.
 * 
 * <p>다음 스키마 단편이 이 클래스에 포함되는 필요한 콘텐츠를 지정합니다.
 * <p>
 * <pre>
 * &lt;complexType name="linkType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="href" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rel" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="hreflang" type="{http://www.w3.org/2001/XMLSchema}language" />
 *       &lt;attribute name="title" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="length" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger" />
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}base"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}lang"/>
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "linkType", propOrder = {
    "content"
})
public class LinkType {

    // The element's text content rather than an attribute. The link carries text alongside its
    // attributes, so this is the only property in propOrder.
    @XmlValue
    protected String content;
    // Only href is marked required. Every other attribute may stay null.
    @XmlAttribute(required = true)
    protected String href;
    // An xs:language value. The adapter trims it and collapses inner whitespace on read.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String hreflang;
    // BigInteger because xs:nonNegativeInteger has no upper bound. It is null when the attribute
    // is absent.
    @XmlAttribute
    protected BigInteger length;
    @XmlAttribute
    protected String rel;
    @XmlAttribute
    protected String title;
    @XmlAttribute
    protected String type;
    // Bound in the XML namespace, so it appears as xml:base.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    // Appears as xml:lang, whitespace collapsed on read like hreflang.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    // Catch-all for unmapped attributes, keyed by qualified name. Initialized here, so never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * content 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getContent() {
        // May be null when the element has no text.
        return content;
    }

    /**
     * content 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * href 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getHref() {
        return href;
    }

    /**
     * href 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHref(String value) {
        this.href = value;
    }

    /**
     * hreflang 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getHreflang() {
        return hreflang;
    }

    /**
     * hreflang 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHreflang(String value) {
        this.hreflang = value;
    }

    /**
     * length 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link BigInteger }
     *         
     */
    public BigInteger getLength() {
        // Null when the length attribute was not given.
        return length;
    }

    /**
     * length 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setLength(BigInteger value) {
        this.length = value;
    }

    /**
     * rel 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getRel() {
        return rel;
    }

    /**
     * rel 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRel(String value) {
        this.rel = value;
    }

    /**
     * title 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getTitle() {
        return title;
    }

    /**
     * title 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * type 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getType() {
        return type;
    }

    /**
     * type 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * base 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getBase() {
        return base;
    }

    /**
     * base 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * lang 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getLang() {
        return lang;
    }

    /**
     * lang 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * ({@link QName }) {@link String }
     * 
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // Returns the field itself, not a copy. Entries added through it are written out on
        // marshalling.
        return otherAttributes;
    }

}
