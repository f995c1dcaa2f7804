/*
 * Declares one callback that receives properties as string keys with string values.
 */
package com.drararix.commons.api.property;

import com.drararix.commons.api.property.model.ConsumerModel;

public interface IPropertyConsume {

    void consume(ConsumerModel<String,String> properties) ;
}
