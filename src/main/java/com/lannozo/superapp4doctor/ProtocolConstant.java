/*
 * Numeric protocol constants for comments: comment type codes, the two sort-order values (0
 * descending, 1 ascending) and the default query count of 20.
 */
package com.lannozo.superapp4doctor;

public class ProtocolConstant {
    /**
     * 评论
     */
    public static class COMMENT{
        /**机会帖评论**/
        public static final int COMMENT_TYPE_JH = 1001;
        /**圆桌评论**/
        public static final int COMMENT_TYPE_YZ = 1002;
        public static final int COMMENT_TYPE_ZC = 1003;

        /**评论排序方式：逆序**/
        public static final int COMMENT_SORT_DESCEND = 0;
        /**评论排序方式：正序**/
        public static final int COMMENT_SORT_ASCEND = 1;
        /**评论默认查询条数**/
        public static final int COMMENT_DEFAULT_COUNT = 20;
    }
}
