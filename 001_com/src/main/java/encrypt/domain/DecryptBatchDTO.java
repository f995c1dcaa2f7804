/*
 * Result of a batch decrypt: Lombok's @Data adds the accessors, and the map pairs each input
 * string with its plaintext, so repeated inputs keep one entry.
 */
package encrypt.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import lombok.Data;

/**
 * 类功能描述：批量解密展示
 */
@Data
@ApiModel("批量解密展示")
public class DecryptBatchDTO {

    @ApiModelProperty("k:解密前数据,v:解密后数据")
    private Map<String,String> decryptMap;

    public DecryptBatchDTO(){}

    public DecryptBatchDTO(Map<String,String> decryptMap){
        this.decryptMap = decryptMap;
    }
}
