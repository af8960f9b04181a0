/*
 * Presents a plain text message. The payload is cast to the text payload at construction, and both
 * the base content and the preview content are its text string. toString summarises the index,
 * origin and body length for logging.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage;

class IMMessageDataString extends IMMessagePlainBase {
    private ECAPIRespIMMessage.IMPayloadMessage payloadMessage;

    IMMessageDataString(ECAPIRespIMMessage ecapi, boolean forPreview) {
        super(ecapi, forPreview);
        payloadMessage = (ECAPIRespIMMessage.IMPayloadMessage) ecapi.payload;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (ecapiData == null ) {
            builder.append(" no ecapi data for ");
            builder.append(super.toString());
        } else {
            builder.append(" messageIndex: ");
            builder.append(ecapiData.index);
            builder.append(" origin: ");
            builder.append(origin());
            // getContent adds the sender prefix when forPreview is set, so in preview mode the
            // length includes that prefix. Null text counts as length 0.
            builder.append(" body length: " + getContent().length());
        }

        return builder.toString();
    }

    @Override
    protected long origin() {
        return ecapiData.origin;
    }

    @Override
    protected String getBaseContent() {
        return payloadMessage.string;
    }

    @Override
    public String getPreviewContent() {
        return getBaseContent();
    }
}
