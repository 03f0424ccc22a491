module com.mellanix.baize.common {
    requires org.slf4j;

    exports com.mellanix.baize.common.anno;
    exports com.mellanix.baize.common.entity;
    exports com.mellanix.baize.common.exception;
    exports com.mellanix.baize.common.util;
}
