package com.mellanix.baize.core.interaction;

/**
 * Constants are lowerCamel; renaming one changes its name() and valueOf lookup.
 */
public enum SupportedActionName {
  // 打开tab
  openTab,
  // 打开模态框
  openModal,
  // 创建sql编辑器
  createQuery,
  ;
}
