package com.drararix.commons.core.cons;

/**
 * @description service name constants
 */
public interface ServiceNameCons {

    //=======================================
    //             hr contract
    //=======================================
    public static final String HR_CONTRACT = "hr-contract";
}
