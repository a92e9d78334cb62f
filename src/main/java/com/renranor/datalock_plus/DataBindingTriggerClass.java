package com.renranor.datalock_plus;

/**
 ** Empty class used to trigger data binding class generation
 */


public class DataBindingTriggerClass { }
