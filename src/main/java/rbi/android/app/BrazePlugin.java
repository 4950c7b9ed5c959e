/*
 * Exposes Braze content cards to the web layer as a Capacitor plugin. A call subscribes for one
 * content-card update, asks Braze to refresh, and when the update arrives turns each card into a
 * flat JSON object with a type label and string fields, resolving the call with that array under
 * cards. The call is rejected when no cards arrive or when building any card object throws.
 */
package rbi.android.app;

import com.braze.Braze;
import com.braze.events.ContentCardsUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.models.cards.CaptionedImageCard;
import com.braze.models.cards.Card;
import com.braze.models.cards.ImageOnlyCard;
import com.braze.models.cards.ShortNewsCard;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BrazePlugin")
public class BrazePlugin extends Plugin {
    private static final String CONTENT_CARD_CONTROL_TYPE_STR = "Control";
    private static final String CONTENT_CARD_IMAGE_ONLY_TYPE_STR = "ImageOnly";
    private static final String CONTENT_CARD_CLASSIC_IMAGE_TYPE_STR = "ClassicImage";
    private static final String CONTENT_CARD_CAPTIONED_IMAGE_TYPE_STR = "CaptionedImage";
    private static final String BLANK_STR = "";
    private static final String BRAZE_PLUGIN_MSG = "BrazePlugin";
    private static final String NO_CONTENT_CARDS_AVAILABLE_MSG = "No content cards available";
    private static final String ERROR_PROCESSING_CONTENT_CARDS_MSG = "Error processing content cards";
    /**
     * Each card's created and expiry values are multiplied by this; for example 1700 seconds
     * become 1700000 milliseconds.
     */
    private static final int MILLI_SEC_IN_A_SEC = 1000;

    /**
     * The subscription is registered before the refresh is requested so the refreshed card set is
     * delivered to this call. Each subscriber answers one update and then removes itself, and an
     * empty card list rejects the call instead of resolving it with an empty array.
     */
    @PluginMethod
    public void getContentCards(PluginCall call) {
        Braze braze = Braze.getInstance(getContext());
        braze.subscribeToContentCardsUpdates(new IEventSubscriber<ContentCardsUpdatedEvent>() {
            @Override
            public void trigger(ContentCardsUpdatedEvent event) {
                // Removing the subscriber before any work means a later update from another
                // refresh cannot reach this already answered call.
                braze.removeSingleSubscription(this, ContentCardsUpdatedEvent.class);
                List<Card> cards = event.getAllCards();
                if (cards == null || cards.isEmpty()) {
                    call.reject(NO_CONTENT_CARDS_AVAILABLE_MSG);
                    return;
                }

                try {
                    JSONArray contentCards = new JSONArray();
                    for (Card card : cards) {
                        contentCards.put(buildCardObject(card));
                    }
                    JSObject result = new JSObject();
                    result.put("cards", contentCards);
                    call.resolve(result);

                } catch (Exception e) {
                    // A failure on any single card rejects the whole call, so no partial array is
                    // returned.
                    call.reject(ERROR_PROCESSING_CONTENT_CARDS_MSG, e);
                }
            }
        });
        braze.requestContentCardsRefresh();
    }

    /**
     * Every card gets id, viewed, created, expiresAt, extras, type, title, description, imageUrl
     * and url; domain is added only for captioned and short news cards. Null strings are replaced
     * by empty strings so the web side always receives strings.
     */
    private JSONObject buildCardObject(Card card) throws JSONException {
        JSONObject cardObject = new JSONObject();
        // Common fields
        cardObject.put("id", card.getId());
        cardObject.put("viewed", card.getViewed());
        cardObject.put("created", card.getCreated() * MILLI_SEC_IN_A_SEC);
        cardObject.put("expiresAt", card.getExpiresAt() * MILLI_SEC_IN_A_SEC);
        // The card's extras map is wrapped as a nested JSON object.
        cardObject.put("extras", new JSONObject(card.getExtras()));

        if (card instanceof ImageOnlyCard) {
            // Handle ImageOnlyCard data
            ImageOnlyCard imageOnlyCard = (ImageOnlyCard) card;
            cardObject.put("type", CONTENT_CARD_IMAGE_ONLY_TYPE_STR);
            cardObject.put("title", BLANK_STR);
            cardObject.put("description", BLANK_STR);
            cardObject.put("imageUrl", imageOnlyCard.getImageUrl() != null ? imageOnlyCard.getImageUrl() : BLANK_STR);
            cardObject.put("url", imageOnlyCard.getUrl() != null ? imageOnlyCard.getUrl() : BLANK_STR);

        } else if (card instanceof CaptionedImageCard) {
            // Handle CaptionedImageCard data
            CaptionedImageCard captionedImageCard = (CaptionedImageCard) card;
            cardObject.put("type", CONTENT_CARD_CAPTIONED_IMAGE_TYPE_STR);
            cardObject.put("title", captionedImageCard.getTitle() != null ? captionedImageCard.getTitle() : BLANK_STR);
            cardObject.put("description", captionedImageCard.getDescription() != null ? captionedImageCard.getDescription() : BLANK_STR);
            cardObject.put("imageUrl", captionedImageCard.getImageUrl() != null ? captionedImageCard.getImageUrl() : BLANK_STR);
            cardObject.put("url", captionedImageCard.getUrl() != null ? captionedImageCard.getUrl() : BLANK_STR);
            cardObject.put("domain", captionedImageCard.getDomain() != null ? captionedImageCard.getDomain() : BLANK_STR);

        } else if (card instanceof ShortNewsCard) {
            // Handle ShortNewsCard data
            ShortNewsCard shortNewsCard = (ShortNewsCard) card;
            // Short news cards are labelled ClassicImage for the web side.
            cardObject.put("type", CONTENT_CARD_CLASSIC_IMAGE_TYPE_STR);
            cardObject.put("title", shortNewsCard.getTitle() != null ? shortNewsCard.getTitle() : BLANK_STR);
            cardObject.put("description", shortNewsCard.getDescription() != null ? shortNewsCard.getDescription() : BLANK_STR);
            cardObject.put("imageUrl", shortNewsCard.getImageUrl() != null ? shortNewsCard.getImageUrl() : BLANK_STR);
            cardObject.put("url", shortNewsCard.getUrl() != null ? shortNewsCard.getUrl() : BLANK_STR);
            cardObject.put("domain", shortNewsCard.getDomain() != null ? shortNewsCard.getDomain() : BLANK_STR);

        } else {
            // Fallback for other card types
            cardObject.put("type", CONTENT_CARD_CONTROL_TYPE_STR);
            cardObject.put("title", BLANK_STR);
            cardObject.put("description", BLANK_STR);
            cardObject.put("imageUrl", BLANK_STR);
            cardObject.put("url", BLANK_STR);
        }
        return cardObject;
    }
}
