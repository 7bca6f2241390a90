/*
 * Generic serializable response holding a code, message, typed payload and display type.
 */
package com.oblazo.wlhy.common.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceResult<T> implements Serializable {
    /**响应码*/
    private Integer code;
    /**响应信息*/
    private String message;
    /**返回的数据*/
    private T data;
    /**消息显示类型，默认0 */
    private Integer type = 0;

}
