package com.lowdragmc.lowdraglib2.registry;
// PLACEHOLDER until branch ldl lands: ldl writes this class; at merge take ldl's version and drop this one.
public enum RegistrationEnvironment { ALL, DEV_ONLY }
