package com.rsa.jsafe.cms;

import java.util.Date;

/**
 * A recipient sharing a key-encryption key, named by its key identifier.
 */
public interface KekRecipientInfo extends RecipientInfo {

    /**
     * In a KEKIdentifier, the date and the other attribute are optional.
     */
    byte[] getKekId();

    Date getKekIdDate();

    byte[] getKekIdOtherAttr();

    String getKekIdOtherAttrOId();
}
