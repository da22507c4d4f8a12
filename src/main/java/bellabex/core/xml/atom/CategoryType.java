package bellabex.core.xml.atom;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * <p>categoryType complex type에 대한 Java 클래스입니다.
 * 
 * <p>다음 스키마 단편이 이 클래스에 포함되는 필요한 콘텐츠를 지정합니다.
 * <p>
 * <pre>
 * &lt;complexType name="categoryType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="term" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="scheme" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}base"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}lang"/>
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categoryType")
public class CategoryType {

    /**
     * Field access: JAXB reads and writes these fields directly, so the getters and setters carry
     * no mapping logic. Attributes absent from the XML stay null.
     */
    @XmlAttribute
    protected String label;
    @XmlAttribute
    protected String scheme;
    /**
     * Only term is marked required in the mapping. label and scheme are optional.
     */
    @XmlAttribute(required = true)
    protected String term;
    /**
     * Bound in the XML namespace, so this attribute appears as xml:base.
     */
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    /**
     * Appears as xml:lang. CollapsedStringAdapter trims the value and folds inner whitespace runs
     * into one space on read, so " en  US " becomes "en US".
     */
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    /**
     * Collects attributes not mapped above, keyed by qualified name. It is created with the
     * object, so it is never null.
     */
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * label 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getLabel() {
        return label;
    }

    /**
     * label 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * scheme 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * scheme 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScheme(String value) {
        this.scheme = value;
    }

    /**
     * term 속성의 값을 가져옵니다.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getTerm() {
        return term;
    }

    /**
     * term 속성의 값을 설정합니다.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTerm(String value) {
        this.term = value;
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
