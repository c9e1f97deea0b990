package jp.co.renriza.onetimepassworda.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * リストを保持するシリアライズ可能なModel
 */
public class ErrorMessageList implements Serializable {

    /** 保持するリスト */
    public ArrayList items;

}
