// Stand-in for Google Play Billing (the store can't be had here; see BillingClient).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the store's catalogue, read from JSON: productId, type, title, description, and either
 * oneTimePurchaseOfferDetails {formattedPrice, priceCurrencyCode, priceAmountMicros} or
 * subscriptionOfferDetails [{offerId, offerToken, pricingPhases: [the same price fields]}].
 */
public final class ProductDetails {
    private final JSONObject json;

    public ProductDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            return null;
        }
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        return "ProductDetails" + json;
    }

    public static class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }
    }

    /**
     * In this stub a phase has only the price fields, whereas Play Billing's PricingPhase also
     * gives the billing period, recurrence mode and billing cycle count.
     */
    public static final class PricingPhase extends OneTimePurchaseOfferDetails {
        PricingPhase(JSONObject json) {
            super(json);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) {
            for (int i = 0; phases != null && i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getOfferId() {
            return json.optString("offerId", null);
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(json.optJSONArray("pricingPhases"));
        }
    }
}
