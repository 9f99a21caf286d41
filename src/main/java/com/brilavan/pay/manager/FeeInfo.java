/*
 * Parses the XML fee file into FeeItem objects and looks them up by id and price. load appends
 * every item element it meets, at any depth, to one list. getFeeItemList returns that live list as
 * is, so callers see and can change it. getFeeItem scans the list in file order.
 */
package com.brilavan.pay.manager;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// The fee items of a pay agent, read from its fee file: <feedata><item id="1" code="..." price="600" desc="..."/></feedata>
public class FeeInfo {
    private final List<FeeItem> mFeeItemList = new ArrayList<>();

    public static class FeeItem {
        private final int id;
        private final String code;
        private final int price;
        private final String desc;

        public FeeItem(int id, String code, int price, String desc) {
            this.id = id;
            this.code = code;
            this.price = price;
            this.desc = desc;
        }

        public int getID() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public int getPrice() {
            return price;
        }

        public String getDesc() {
            return desc;
        }
    }

    public boolean load(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        // Parsing runs from START_DOCUMENT to END_DOCUMENT. A missing id or price attribute makes
        // Integer.parseInt throw, which leaves load through its throws clause. The list is never
        // cleared, so a second load keeps the first file's items.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                mFeeItemList.add(new FeeItem(Integer.parseInt(parser.getAttributeValue(null, "id")),
                        parser.getAttributeValue(null, "code"),
                        Integer.parseInt(parser.getAttributeValue(null, "price")),
                        parser.getAttributeValue(null, "desc")));
            }
        }
        return !mFeeItemList.isEmpty();
    }

    public List<FeeItem> getFeeItemList() {
        return mFeeItemList;
    }

    // The item with this id; when price is above 0 its price must match too
    public FeeItem getFeeItem(int id, int price) {
        // The first match wins, so with duplicate ids the earlier item is returned. For an item
        // with id 1 and price 600, (1, 0) and (1, 600) find it and (1, 601) gives null.
        for (FeeItem item : mFeeItemList) {
            if (item.getID() == id && (price <= 0 || item.getPrice() == price)) {
                return item;
            }
        }
        return null;
    }
}
