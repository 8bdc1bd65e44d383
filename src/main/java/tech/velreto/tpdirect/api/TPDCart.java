package tech.velreto.tpdirect.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items of an Android Pay order. Prices are decimal strings such as "12.50"; a negative price
 * (a discount) is allowed.
 */
public class TPDCart {
    private final List<Item> items = new ArrayList<>();

    /**
     * @throws NumberFormatException if unitPrice is not a decimal number
     */
    public void addItem(String description, int quantity, String unitPrice) {
        items.add(new Item(description, quantity, new BigDecimal(unitPrice)));
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Sum of every item's total, e.g. 2 x "1.25" and 1 x "3" give "5.50". An empty cart gives "0".
     */
    public String calculateCartTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Item item : items) {
            total = total.add(item.total());
        }
        return total.toPlainString();
    }

    public static class Item {
        private final String description;
        private final int quantity;
        private final BigDecimal unitPrice;

        Item(String description, int quantity, BigDecimal unitPrice) {
            this.description = description;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
        }

        private BigDecimal total() {
            return unitPrice.multiply(BigDecimal.valueOf(quantity));
        }

        public String getDescription() {
            return description;
        }

        public int getQuantity() {
            return quantity;
        }

        public String getUnitPrice() {
            return unitPrice.toPlainString();
        }

        public String getTotalPrice() {
            return total().toPlainString();
        }
    }
}
