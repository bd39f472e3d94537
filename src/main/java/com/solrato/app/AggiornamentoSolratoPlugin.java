package com.solrato.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin "AggiornamentoSolrato": registrato da MainActivity perché il lato web lo trovi nel ponte.
 * Non espone ancora nessun metodo.
 */
@CapacitorPlugin(name = "AggiornamentoSolrato")
public class AggiornamentoSolratoPlugin extends Plugin {
}
