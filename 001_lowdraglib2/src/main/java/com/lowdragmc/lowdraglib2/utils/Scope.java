package com.lowdragmc.lowdraglib2.utils;
// PLACEHOLDER until branch ldl lands: ldl writes this class; at merge take ldl's version and drop this one.
public interface Scope extends AutoCloseable { @Override void close(); }
