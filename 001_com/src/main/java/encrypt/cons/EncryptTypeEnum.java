/*
 * Gives each supported algorithm a value string, which EncryptFactory uses as its lookup key, and
 * an order, which indexes a cid's key array.
 */
package encrypt.cons;

import org.apache.commons.lang3.StringUtils;

public enum EncryptTypeEnum {
    AES("aes",1),
    DES("des",2),
    RSA("res",3),
    CONFUSE("confuse",4),
    AES256("AES256",5),
    RSA2048("RSA2048",6),
    SM4("SM4",7);

    private String value;
    private Integer order;
    public static Integer getOrder(String value) {
        // Null or empty input, or a value that matches no constant ignoring case, gives null; for
        // example, "DES" gives 2.
        if(!StringUtils.isNotEmpty(value)){
            return null;
        }
        EncryptTypeEnum[] values = values();
        for (EncryptTypeEnum typeEnum : values) {
            if (typeEnum.getValue().equalsIgnoreCase(value)) {
                return typeEnum.getOrder();
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public Integer getOrder() {
        return order;
    }

    EncryptTypeEnum(String value,Integer order){
        this.value = value;

        this.order = order;

    }

}
