/*
 * Holds a build flavour name in an eagerly created singleton. The name starts empty, so the
 * flavour check is false until setProductFlavour supplies the matching name, which is compared
 * ignoring case.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

public class ProductFlavourUtil {

    private String productFlavour = "";
    private static ProductFlavourUtil productFlavourUtil = new ProductFlavourUtil();

    private ProductFlavourUtil() {

    }

    public static ProductFlavourUtil getInstance() {
        return productFlavourUtil;
    }

    public void setProductFlavour(String productFlavour) {
        this.productFlavour = productFlavour;
    }

    public boolean isDocomoBuildFlavour() {
        if ("docomo".equalsIgnoreCase(productFlavour)) {
            return true;
        } else {
            return false;
        }
    }
}
