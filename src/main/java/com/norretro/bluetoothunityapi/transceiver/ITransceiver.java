package com.norretro.bluetoothunityapi.transceiver;

/**
 * Implemented by the BLE characteristic and classic socket transports. Received data always
 * reaches the caller through the listener set with setOnMessageReceived.
 */
public interface ITransceiver {

    /**
     * Função para enviar uma mensagem de um byte
     *
     * @param msg Dado a ser enviado
     */
    void write(byte msg);

    /**
     * Função para enviar n bytes
     *
     * @param msg Dados
     */
    void write(byte[] msg);

    /**
     * Começa a escutar mensagens
     */
    void listen();

    /**
     * Desliga a classe
     *
     * @param value Caso seja enviado true, desligará o Transceiver, false cancela o desligamento
     */
    void stop(boolean value);

    /**
     * Seta  o Listener para ouvir mensagens
     *
     * @param listener Listener
     */
    void setOnMessageReceived(OnTransceiverMessageReceived listener);


    /**
     * Listerner para ser chamado toda vez que uma mensagem for recebida
     */
    public interface OnTransceiverMessageReceived {
        /**
         * Ao receber mensagem
         *
         * @param message Mensagem recebida
         */
        void OnMessageReceived(byte[] message);
    }

}
