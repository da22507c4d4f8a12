/*
 * Exposes two service methods through bellabex annotations: item turns a checked code into an Atom
 * link to that item, and total sums a list of prices.
 */
package example.service;

import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.RestParam;
import bellabex.core.annotation.SimpleXml;
import bellabex.core.xml.atom.LinkType;

/**
 * The example's service: GET /bellabex/api?method=Catalog.item&code=AB123
 */
@SimpleXml
public class Catalog {

    @RestMethod("GET")
    public LinkType item(@RestParam(name = "code", required = true, pattern = "[A-Z]{2}[0-9]{3}") String code) {
        LinkType link = new LinkType();
        link.setHref("/bellabex/items/" + code);
        link.setContent("Item " + code);
        return link;
    }

    @RestMethod({ "GET", "POST" })
    public String total(@RestParam(name = "price", required = true, maxLength = 6) Integer[] prices) {
        int total = 0;
        for (Integer price : prices) {
            // Null elements are skipped, so they add nothing to the sum, e.g. prices {3, null, 4}
            // give "7".
            if (price != null) {
                total += price;
            }
        }
        return String.valueOf(total);
    }
}
