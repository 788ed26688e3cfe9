/*
 * Carries the card settings returned by the server: the sector list, key string and card type to
 * use. Its getCardSector parses only the first comma-separated sector and falls back to 1.
 */
package com.example.card_plugin.quzhu.api.entity;

public class CardPasswordEntity {
    public String cardSector;
    public String cardSecretKey;
    public Integer useCardType;

    public void setCardSector(String cardSector) {
        this.cardSector = cardSector;
    }

    public String getCardSecretKey() {
        return cardSecretKey;
    }

    public void setCardSecretKey(String cardSecretKey) {
        this.cardSecretKey = cardSecretKey;
    }

    public Integer getUseCardType() {
        return useCardType;
    }

    public void setUseCardType(Integer useCardType) {
        this.useCardType = useCardType;
    }

    public CardPasswordEntity(String cardSector, String cardSecretKey, Integer useCardType) {
        this.cardSector = cardSector;
        this.cardSecretKey = cardSecretKey;
        this.useCardType = useCardType;
    }

    // 取逗号分隔的扇区列表中的第一个, 失败时默认为1.
    public int getCardSector() {
        // A null cardSector or a non-numeric first entry throws, and the catch below falls back to
        // 1. For example, "2,5" and "2" return 2.
        try {
            String[] cardSectors = cardSector.split(",");
            // A leading comma such as ",5" leaves an empty first entry, so parseInt throws and 1
            // is returned.
            if (cardSectors.length >= 1) {
                return Integer.parseInt(cardSectors[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }
}
