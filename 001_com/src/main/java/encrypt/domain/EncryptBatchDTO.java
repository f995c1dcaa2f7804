/*
 * Result of a batch encrypt: Lombok's @Data adds the accessors, and the map pairs each input
 * string with its ciphertext, so repeated inputs keep one entry.
 */
package encrypt.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import lombok.Data;

/**
 * 类功能描述：批量加密展示
 */
@Data
@ApiModel("批量加密展示")
public class EncryptBatchDTO {

    @ApiModelProperty("k:加密前数据,v:加密后数据")
    private Map<String,String> encryptMap;

    public EncryptBatchDTO(){}

    public EncryptBatchDTO(Map<String,String> encryptMap){
        this.encryptMap = encryptMap;
    }
}
